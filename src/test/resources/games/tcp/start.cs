# J14 game-server messages over TCP to the test's loopback server (globals GameHost, GamePort;
# ClosedPort has no listener). Built-ins: -933553187 connect(host, port, receive timeout s,
# heartbeat s), 38055557 send(id, value), -868971760 receive, 1704062009 close,
# 930210730 new array, 73596374 print, 1252859529 wait a frame.

# Waits (at most 5 s) for something other than "" from receive and returns it:
# a reply [1, id, fields...], or null when the link is down. -804281613 = run time in ms.
function Recv_0
  builtin -804281613 0
  int 5000
  add
  store 0
wait:
  builtin -868971760 0
  store 1
  load 1
  str ""
  ne
  builtin -804281613 0
  load 0
  gt
  or
  jumpf more
  load 1
  ret
more:
  builtin 1252859529 0
  pop
  jump wait

function Main_0
  str "GameHost"
  int 1
  get global
  str "GamePort"
  int 1
  get global
  int 5
  int 60
  builtin -933553187 4
  pop
  str "nothing yet ["
  builtin -868971760 0
  add
  str "]"
  add
  builtin 73596374 1
  pop

  # a message with fields, and its reply
  builtin 930210730 0
  store 0
  str "ping"
  append 0
  int 7
  append 0
  str "sent "
  int 5
  load 0
  builtin 38055557 2
  add
  builtin 73596374 1
  pop
  str "reply "
  int 4
  call Recv_0
  add
  builtin 73596374 1
  pop

  # the server packs (gzips) its answer to message 9
  builtin 930210730 0
  store 0
  str "big"
  append 0
  int 9
  load 0
  builtin 38055557 2
  pop
  str "packed reply "
  int 4
  call Recv_0
  add
  builtin 73596374 1
  pop

  # a mistake: a value that is not an array goes out as an empty message
  int 3
  str "oops"
  builtin 38055557 2
  pop
  str "empty reply "
  int 4
  call Recv_0
  add
  builtin 73596374 1
  pop

  # closed: nothing arrives and a message counts as sent
  builtin 1704062009 0
  pop
  str "closed ["
  builtin -868971760 0
  add
  str "] sent "
  add
  int 1
  null
  builtin 38055557 2
  add
  builtin 73596374 1
  pop

  # a refused connection: receive gives null, send false
  str "GameHost"
  int 1
  get global
  str "ClosedPort"
  int 1
  get global
  int 5
  int 60
  builtin -933553187 4
  pop
  str "refused "
  int 4
  call Recv_0
  add
  str " sent "
  add
  int 1
  null
  builtin 38055557 2
  add
  builtin 73596374 1
  pop
  builtin 1704062009 0
  pop
  str "J14 done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
