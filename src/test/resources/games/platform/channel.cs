# Channel start on the build's channel (QuickSDK): the globals InitializeConfig set,
# SDK initialisation, then after a major update the restart dialog.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "channel begins"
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
  str " AppWillCheckExit="
  add
  str "AppWillCheckExit"
  int 1
  get global
  add
  str " AppNeedPayOrder="
  add
  str "AppNeedPayOrder"
  int 1
  get global
  add
  str " Agent_H5="
  add
  str "Agent_H5"
  int 1
  get global
  add
  str " IsLowDev="
  add
  str "IsLowDev"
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
  str "Initialize"             # again: the SDK is initialised already
  null
  int 600
  int 8
  call Try_3
  pop
  str "InitNpcImpl"             # the own account SDK takes over
  null
  builtin -65120089 2
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  str "major update"
  int 8
  call Hook_1
  pop
  str "Initialize"             # asks the player to restart
  null
  int 600
  int 8
  call Try_3
  pop
  str "channel done"
  builtin 73596374 1
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
