# J25: actors. A 2D animation (walk.ae: track 0 plays 4 frames once, track 1 loops 3) drawn in
# a screen pass, and two composite actors (scene.ce) in a layer pass: element 0 lies in front of
# the camera, element 1 behind it, so its bounds cull it. Particle effects (0007.pe) play in
# the screen pass, one of them hidden from the start; a trail (0008.pe) follows a point moving 10 a tick.
function Main_0
  int 1
  store 0
  str "walk.ae"
  int 0
  builtin -2055969700 2
  store 1
  str "scene.ce"
  int 0
  bool false
  builtin -1478424480 3
  store 2
  str "scene.ce"
  int 1
  bool false
  builtin -1478424480 3
  store 3
  # the camera of the layer pass: fov 40, near 1, far 1000, at (0,100,100) looking at the origin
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
  str "length "
  load 1
  builtin 927922184 1
  add
  str " track "
  add
  load 1
  builtin -816500179 1
  add
  str " bounds "
  add
  load 1
  builtin -1881671485 1
  add
  str ","
  add
  load 1
  builtin -1881657070 1
  add
  int 10
  call print_1
  pop
  load 1
  str "onWalk"
  builtin 2049129723 2
  pop
  str "handler "
  load 1
  builtin 1270916942 1
  add
  int 10
  call print_1
  pop
  load 1
  int 2
  builtin -591774235 2
  pop
  load 1
  bool false
  builtin -546811362 2
  pop
  str "0007.pe"
  builtin -950088683 1
  store 6
  str "0008.pe"
  builtin -950088683 1
  store 7
  str "0007.pe"
  builtin -950088683 1
  store 8
  load 8
  builtin -1999996531 1
  pop
loop:
  int 0
  load 4
  builtin -1560965522 2
  pop
  load 2
  builtin 1052606391 1
  pop
  load 3
  builtin 1052606391 1
  pop
  int 0
  builtin -1927375779 1
  pop
  load 6
  float 300
  float 300
  builtin 81078050 3
  pop
  load 8
  float 400
  float 300
  builtin 81078050 3
  pop
  load 7
  load 0
  int 10
  mul
  float 200
  builtin 81078050 3
  pop
  load 1
  float 100
  float 100
  builtin 81078050 3
  store 5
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
  load 5
  add
  str " flag "
  add
  load 1
  builtin -1053291089 1
  add
  int 10
  call print_1
  pop
  load 0
  int 5
  eq
  jumpf next
  # back to frame 1 of track 0, then the looping track 1
  load 1
  int 1
  builtin -903520643 2
  pop
  str "set to frame "
  load 1
  builtin 271926859 1
  add
  int 10
  call print_1
  pop
  str "track 1 starts at "
  load 1
  int 1
  builtin 1647024290 2
  add
  str " length "
  add
  load 1
  builtin 927922184 1
  add
  int 10
  call print_1
  pop
next:
  load 0
  int 9
  eq
  jumpf wait
  str "quiet"
  int 1
  bool true
  put global
wait:
  builtin 1252859529 0
  pop
  int 1
  int 11
  oplocal 0
  jump loop

function print_1
  set 0
  str "quiet"
  int 1
  get global
  jumpf speak
  null
  ret
speak:
  load 0
  builtin 73596374 1
  ret
