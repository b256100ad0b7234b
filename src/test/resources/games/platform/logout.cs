# Logout and account switch on QuickSDK restart the game (each start prints "logout begins").
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "logout begins"
  builtin 73596374 1
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  str "Login"
  null
  int 600
  int 8
  call Try_3
  pop
  str "switch"             # first start: the player switches account in the channel
  int 8
  call Hook_1
  pop
  str "Logout"             # second start
  null
  int 600
  int 8
  call Try_3
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
