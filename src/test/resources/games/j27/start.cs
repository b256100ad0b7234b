# J27: cameras and lights from a composite file (cam.ce). Element 0 carries a camera track that
# moves 10 units along x and widens 2 degrees a frame, and a parallel light track; element 1 has
# neither, so reading its camera gives near 0 and far 0.
function Main_0
  str "cam.ce"
  int 0
  bool false
  builtin -1478424480 3
  store 1
  str "camera "
  load 1
  builtin 1002926804 1
  add
  builtin 73596374 1
  pop
  load 1
  builtin -1545521604 1
  pop
  load 1
  builtin -1545521604 1
  pop
  str "camera at frame 2 "
  load 1
  builtin 1002926804 1
  add
  builtin 73596374 1
  pop
  str "camera of the file at frame 1.5 "
  str "cam.ce"
  int 0
  int 150
  builtin 1002926806 3
  add
  builtin 73596374 1
  pop
  str "no camera in element 1 "
  str "cam.ce"
  int 1
  int 0
  builtin 1002926806 3
  add
  builtin 73596374 1
  pop
  str "light "
  load 1
  builtin -597710097 1
  add
  builtin 73596374 1
  pop
  str "light of the actor's file "
  load 1
  int 0
  int 0
  builtin -597710095 3
  add
  builtin 73596374 1
  pop
  # the composite's camera sets up a layer pass
  int 0
  load 1
  builtin -1560965522 2
  pop
  str "pass camera "
  builtin 1928320780 0
  add
  builtin 73596374 1
  pop
loop:
  builtin 1252859529 0
  pop
  jump loop
