# Exit through the platform: the script's exit asks the channel, as AppWillCheckExit is set.
function Main_0
  str "ready"
  int 8
  call Hook_1
  pop
  str "exit begins"
  builtin 73596374 1
  pop
  str "Initialize"
  null
  int 600
  int 8
  call Try_3
  pop
  builtin -210896415 0      # exit
  pop
idle:
  builtin 1252859529 0
  pop
  jump idle
