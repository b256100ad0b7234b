# Game-server socket and server lists against the gateway.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "ServerList"             # no connection yet
  null
  set 1
  str "zone1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "InitializeSocket"             # an app version the server refuses
  null
  set 1
  str "gate.example"
  append 1
  str "9100"
  append 1
  str "old"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "InitializeSocket"
  null
  set 1
  str "gate.example"
  append 1
  str "9100"
  append 1
  str "7"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "ServerList"
  null
  set 1
  str "zone1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GetServerList"
  null
  set 1
  str "zone1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GetServerList"             # a key the list does not have
  null
  set 1
  str "zone9"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "ServerPageList"
  null
  set 1
  str "p1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "GetServerPageList"
  null
  set 1
  str "p1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "ServerList"             # the server does not answer
  null
  set 1
  str "silent"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "restartScoket"
  null
  set 1
  str "gate.example"
  append 1
  str "9100"
  append 1
  str "7"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "reconnected"
  int 8
  call Hook_1
  pop
  str "ServerList"
  null
  set 1
  str "zone1"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "socket done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
