# Role info upload on QuickSDK: create, register, level up, submit.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "CreateRole2"
  null
  set 1
  str "s1"
  append 1
  str "Server One"
  append 1
  str "r9"
  append 1
  str "Hero"
  append 1
  str "12"
  append 1
  str "3"
  append 1
  str "1700000000"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "Register"
  null
  set 1
  str "s1"
  append 1
  str "Server One"
  append 1
  str "r9"
  append 1
  str "Hero"
  append 1
  str "12"
  append 1
  str "3"
  append 1
  str "1700000000"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "Level_up"
  null
  set 1
  str "s1"
  append 1
  str "Server One"
  append 1
  str "r9"
  append 1
  str "Hero"
  append 1
  str "13"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "submitGameInfo"
  null
  set 1
  str "s1"
  append 1
  str "Server One"
  append 1
  str "r9"
  append 1
  str "Hero"
  append 1
  str "13"
  append 1
  str "4"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "InitNpcImpl"
  null
  builtin -65120089 2
  pop
  str "Level_up"
  null
  set 1
  str "s1"
  append 1
  str "Server One"
  append 1
  str "r9"
  append 1
  str "Hero"
  append 1
  str "14"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "role done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
