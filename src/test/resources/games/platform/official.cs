# A build of the own account SDK (agent asset 600,3): channel, login, password, pay, orders;
# the SDK's own logout restarts the game, whose second start ends with an exit.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "official begins"
  builtin 73596374 1
  pop
  str "Agent="
  str "Agent"
  int 1
  get global
  add
  str " Channel="
  add
  str "Channel"
  int 1
  get global
  add
  str " NPC_SDK="
  add
  str "NPC_SDK"
  int 1
  get global
  add
  str " Agent_H5="
  add
  str "Agent_H5"
  int 1
  get global
  add
  builtin 73596374 1
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"             # the SDK has no account to give
  null
  int 600
  int 8
  call Try_3
  pop
  str "npc account"
  int 8
  call Hook_1
  pop
  str "Login"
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
  str "SdkModPwd"
  null
  set 1
  str "pwd"
  append 1
  load 1
  builtin -65120089 2
  pop
  str "Pay"             # unpaid: no answer
  null
  set 1
  str "PO-7"
  append 1
  str "30"
  append 1
  str "pack"
  append 1
  str "x"
  append 1
  str "300"
  append 1
  load 1
  int 30
  int 8
  call Try_3
  pop
  str "npc paid"
  int 8
  call Hook_1
  pop
  str "Pay"
  null
  set 1
  str "PO-8"
  append 1
  str "30"
  append 1
  str "pack"
  append 1
  str "x"
  append 1
  str "300"
  append 1
  load 1
  int 60
  int 8
  call Try_3
  pop
  str "getUnVerifiedOrder"
  null
  int 600
  int 8
  call Try_3
  pop
  str "sdk logout"             # the player logs out in the SDK's user centre
  int 8
  call Hook_1
  pop
  builtin -210896415 0      # exit
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
