# J25, 3D modules: body.me dresses a skinned triangle (body.ee) with walk.ke, whose module 0
# lasts 4 frames and module 1 loops 2; its options name the textures tex0.ie and tex1.ie. From tick 3 the actor blends into module 1 over 2 frames.
function Main_0
  str "body.me"
  int 0
  bool false
  builtin 1532187901 3
  store 1
  builtin 930210730 0          # options: rows 0-6 left as they are, a texture in each slot
  store 6
  null
  append 6
  null
  append 6
  null
  append 6
  null
  append 6
  null
  append 6
  null
  append 6
  null
  append 6
  str "tex0.ie"
  append 6
  str "tex1.ie"
  append 6
  load 1
  load 6
  builtin -1343506286 2
  pop
  str "name "
  load 1
  builtin -1508212279 1
  add
  str " length "
  add
  load 1
  builtin 927922184 1
  add
  builtin 73596374 1
  pop
  # the camera: fov 40, near 1, far 1000, at (0,100,100) looking at the origin
  builtin 930210730 0
  store 5
  float 40
  append 5
  float 1
  append 5
  float 1000
  append 5
  float 0
  append 5
  float 100
  append 5
  float 100
  append 5
  int 1
  store 0
loop:
  int 0
  load 5
  builtin -1560965522 2
  pop
  load 1
  builtin 81078048 1
  store 2
  load 0
  int 7
  lt
  jumpf blend
  str "tick "
  load 0
  add
  str " frame "
  add
  load 1
  builtin 271926859 1
  add
  str " finished "
  add
  load 2
  add
  builtin 73596374 1
  pop
blend:
  load 0
  int 3
  eq
  jumpf next
  str "blend to module 1 from frame "
  load 1
  int 1
  int 2
  builtin 1655671480 3
  add
  builtin 73596374 1
  pop
next:
  int 1
  int 11
  oplocal 0
  builtin 1252859529 0
  pop
  jump loop
