# Login through both channels: QuickSDK (the build's channel), then the own account SDK (InitNpcImpl),
# whose account the game server checks (message 2011): refused, refused account, no answer, several accounts, one.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "GetCurUser"             # nobody logged in yet
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUserToken"
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUserExtra"
  null
  int 600
  int 8
  call Try_3
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # the channel has no account to give
  null
  int 600
  int 8
  call Try_3
  pop
  str "quick account"
  int 8
  call Hook_1
  pop
  str "Login"
  null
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
  str "NPCLogin"             # the own SDK has no account to give
  null
  int 600
  int 8
  call Try_3
  pop
  str "npc account"
  int 8
  call Hook_1
  pop
  str "NPCLogin"             # the game server refuses the request
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # the game server refuses the account
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # the game server does not answer
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # two accounts: the chooser picks one
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUserExtra"
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # one account
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUser"
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUserToken"
  null
  int 600
  int 8
  call Try_3
  pop
  str "GetCurUserExtra"
  null
  int 600
  int 8
  call Try_3
  pop
  str "login done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
