# J13 HTTP: requests to the test's loopback server, whose address config.cs puts in global Server.
# Built-ins: 1218259636 open(url), 157235680 GET flag(query), 846228218 POST flag(body),
# -2011758052 POST file(query, file), -1682924252 state, 359690967 content size,
# 787344294 received size, -991651026 as text, -967483636 as JSON, -986560608 unzip(dir),
# -1091333471 save(file), -1990370973 fire-and-forget GET(url), -1163155950 close,
# -804281613 run time in ms,
# 677158632 queue a resource download(name), 1180984258 write text(file, text),
# 815830021 file exists(file), 73596374 print, 1252859529 wait a frame.

# Waits until the open request has ended and returns its state (0 ok, -1 failed).
function Done_0
wait:
  builtin -1682924252 0
  int -2
  gt
  jumpf more
  builtin -1682924252 0
  ret
more:
  builtin 1252859529 0
  pop
  jump wait

# Waits the given milliseconds of run time, a frame at a time.
function Sleep_1
  set 0
  builtin -804281613 0
  load 0
  add
  store 0
sleep:
  builtin 1252859529 0
  pop
  builtin -804281613 0
  load 0
  lt
  jumpf_keep done
  pop
  jump sleep
done:
  ret

# Opens Server + path and returns the request state once it has ended.
function Get_2
  set 1
  set 0
  str "Server"
  int 1
  get global
  load 0
  add
  builtin 1218259636 1
  pop
  load 1
  builtin 157235680 1
  pop
  int 2
  call Done_0
  ret

function Main_0
  # GET with a query flag; state before the request, then the result as text and its progress
  str "Server"
  int 1
  get global
  str "/text"
  add
  builtin 1218259636 1
  pop
  str "state after open "
  builtin -1682924252 0
  add
  builtin 73596374 1
  pop
  str "a=1&b=two"
  builtin 157235680 1
  pop
  str "GET state "
  int 0
  call Done_0
  add
  str " text "
  add
  builtin -991651026 0
  add
  str " progress "
  add
  builtin 787344294 0
  add
  str "/"
  add
  builtin 359690967 0
  add
  builtin 73596374 1
  pop

  # POST with a flag: the flag is the body
  str "Server"
  int 1
  get global
  str "/echo"
  add
  builtin 1218259636 1
  pop
  str "name=joe"
  builtin 846228218 1
  pop
  int 0
  call Done_0
  pop
  str "POST "
  builtin -991651026 0
  add
  builtin 73596374 1
  pop

  # POST a body read from a file; the flag goes into the query
  str "req/body.txt"
  str "file body"
  builtin 1180984258 2
  pop
  str "Server"
  int 1
  get global
  str "/echo"
  add
  builtin 1218259636 1
  pop
  str "id=7"
  str "req/body.txt"
  builtin -2011758052 2
  pop
  int 0
  call Done_0
  pop
  str "POST file "
  builtin -991651026 0
  add
  builtin 73596374 1
  pop
  # a body file that is missing: the request goes out with an empty body
  str "Server"
  int 1
  get global
  str "/echo"
  add
  builtin 1218259636 1
  pop
  str "id=8"
  str "req/none.txt"
  builtin -2011758052 2
  pop
  int 0
  call Done_0
  pop
  str "POST no file ["
  builtin -991651026 0
  add
  str "]"
  add
  builtin 73596374 1
  pop

  # the result as JSON
  str "/json"
  str "v=1"
  int 4
  call Get_2
  pop
  builtin -967483636 0
  store 0
  str "JSON n="
  str "n"
  int 1
  get 0
  add
  str " name="
  add
  str "name"
  int 1
  get 0
  add
  builtin 73596374 1
  pop

  # a zip: unzipped into a folder (an entry leaving the folder is skipped) and saved as a file
  str "/zip"
  str "v=1"
  int 4
  call Get_2
  pop
  str "unzip "
  str "unz"
  builtin -986560608 1
  add
  str " "
  add
  str "unz/pack/a.txt"
  builtin 815830021 1
  add
  str " escaped "
  add
  str "escape.txt"
  builtin 815830021 1
  add
  str " saved "
  add
  str "dl/pack.zip"
  builtin -1091333471 1
  add
  str " "
  add
  str "dl/pack.zip"
  builtin 815830021 1
  add
  builtin 73596374 1
  pop

  # fire and forget: nothing to wait for; the server's list of paths shows it arrived
  str "Server"
  int 1
  get global
  str "/ping?from=game"
  add
  builtin -1990370973 1
  pop
  int 300
  int 0
  call Sleep_1
  pop
  str "/seen"
  str "v=1"
  int 4
  call Get_2
  pop
  str "seen "
  builtin -991651026 0
  add
  builtin 73596374 1
  pop

  # a 404, a reply that ends before its announced length and one without a length all fail;
  # there is no content
  str "/missing"
  str "v=1"
  int 4
  call Get_2
  store 1
  str "404 state "
  load 1
  add
  str " text "
  add
  builtin -991651026 0
  add
  builtin 73596374 1
  pop
  str "/short"
  str "v=1"
  int 4
  call Get_2
  store 1
  str "short state "
  load 1
  add
  builtin 73596374 1
  pop
  str "/nolength"
  str "v=1"
  int 4
  call Get_2
  store 1
  str "no length state "
  load 1
  add
  builtin 73596374 1
  pop

  # closed: a request flag is then ignored (the code checks for no open request)
  builtin -1163155950 0
  pop
  str "x=1"
  builtin 157235680 1
  pop

  # resources queued for download (one twice) show in the downloadList global a frame later
  str "j13a.ae"
  builtin 677158632 1
  pop
  str "j13a.ae"
  builtin 677158632 1
  pop
  str "j13b.ce"
  builtin 677158632 1
  pop
  builtin 1252859529 0
  pop
  str "downloadList "
  str "downloadList"
  int 1
  get global
  add
  builtin 73596374 1
  pop
  str "J13 done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
