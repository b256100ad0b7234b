# Account screens, real name and anti-addiction: QuickSDK, then the own account SDK.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "account begins"
  builtin 73596374 1
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  str "AccountBind"
  null
  set 1
  str "bind"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "SdkModPwd"             # nobody logged in: nothing opens
  null
  set 1
  str "pwd"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "RealNameAnth"
  null
  set 1
  str "Zhang San"
  append 1
  str "110101199001011234"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "getRA_State"
  null
  set 1
  str "110101199001011234"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "UserCenter"
  null
  set 1
  str "http://127.0.0.1:9/center"
  append 1
  str "Center"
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
  str "InitNpcImpl"
  null
  builtin -65120089 2
  pop
  str "NPCLogin"
  null
  int 600
  int 8
  call Try_3
  pop
  str "SdkModPwd"             # a channel account has no password
  null
  set 1
  str "pwd"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "UserCenter"
  null
  set 1
  str "http://127.0.0.1:9/center"
  append 1
  str "Center"
  append 1
  load 1
  int 600
  int 8
  call Try_3
  pop
  str "submitGameInfo"             # then the anti-addiction query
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
  str "Logout"             # the game's own logout: no restart
  null
  int 600
  int 8
  call Try_3
  pop
  str "account done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
