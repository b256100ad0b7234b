# J28: picking. Two actors of pick.ce (element 0 has a pick sphere of radius 10 at its origin):
# "far" at the world origin and "near" halfway to the camera at (0,100,100), both under the
# middle of the screen. A touch there picks the nearer; the last result lists both. A touch at the
# top left corner picks nothing.
function Main_0
  str "pick.ce"
  int 0
  bool false
  builtin -1478424480 3
  store 1
  str "pick.ce"
  int 0
  bool false
  builtin -1478424480 3
  store 2
  load 1
  int 0
  str "far"
  builtin 1101712894 3
  pop
  load 2
  int 0
  str "near"
  builtin 1101712894 3
  pop
  builtin 930210730 0
  store 4
  float 40
  append 4
  float 1
  append 4
  float 1000
  append 4
  float 0
  append 4
  float 100
  append 4
  float 100
  append 4
  int 0
  store 0
loop:
  int 0
  load 4
  builtin -1560965522 2
  pop
  load 1
  builtin 1052606391 1
  pop
  load 2
  float 0
  float 50
  float 50
  builtin 1052606394 4
  pop
  load 0
  int 0
  eq
  jumpf wait
  int 1
  store 0
  int 569
  int 320
  int 0
  builtin 1626490461 3
  pop
  str "picked "
  builtin 672778114 0
  add
  str ", all hits "
  add
  builtin 1852888134 0
  add
  builtin 73596374 1
  pop
  int 569
  int 320
  int 1
  builtin 1626490461 3
  pop
  int 5
  int 5
  int 0
  builtin 1626490461 3
  pop
  str "picked in the corner "
  builtin 672778114 0
  add
  str ", all hits "
  add
  builtin 1852888134 0
  add
  builtin 73596374 1
  pop
  # without its shape the near actor is no longer picked
  load 2
  builtin 1101712892 1
  pop
  jump next
wait:
  load 0
  int 1
  eq
  jumpf next
  int 2
  store 0
  str "picked after "
  int 5
  int 5
  int 1
  builtin 1626490461 3
  pop
  int 569
  int 320
  int 0
  builtin 1626490461 3
  pop
  builtin 672778114 0
  add
  builtin 73596374 1
  pop
next:
  builtin 1252859529 0
  pop
  jump loop
