# J3: print with the run-time stamp, and code that runs only while the global Debug is true
function Main_0
  str "normal line"
  builtin 73596374 1 # print
  pop
  null
  builtin 73596374 1 # nothing to print: shown as the null text
  pop
  debugskip 4 # jumps over the next 4 instructions unless Debug is true
  str "debug only 1"
  builtin 73596374 1
  pop
  str "Debug"
  int 1
  bool true
  put global
  builtin 1252859529 0 # wait a frame: the engine reads Debug once per frame
  pop
  debugskip 4
  str "debug only 2"
  builtin 73596374 1
  pop
  str "Debug"
  int 1
  bool false
  put global
  int 3
  builtin 1252859530 1 # wait 3 frames
  pop
  debugskip 4
  str "debug only 3"
  builtin 73596374 1
  pop
  str "done"
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
