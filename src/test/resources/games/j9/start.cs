# J9: run time, system time, date parts and the frame timer
function Main_0
  builtin -804281613 0 # run time in ms
  store 1
  builtin 207089077 0 # system time in seconds
  store 2
  str "run time "
  load 1
  add
  str " system time "
  add
  load 2
  add
  builtin 73596374 1 # print
  pop
  str "date "
  int 1700000000
  builtin 1774395399 1 # year, month, day, hour, minute, second
  add
  builtin 73596374 1
  pop
  int 100
  builtin 881070873 1 # time between frames in ms
  pop
  str "frames per second "
  str "FramesPerSecond"
  int 1
  get global
  add
  builtin 73596374 1
  pop
  builtin -804281613 0
  store 1
  int 5
  builtin 1252859530 1 # wait 5 frames
  pop
  str "5 frames took "
  builtin -804281613 0
  load 1
  sub
  add
  builtin 73596374 1
  pop
  int 0
  builtin 881070873 1 # 0: the default pace
  pop
  str "frames per second "
  str "FramesPerSecond"
  int 1
  get global
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
