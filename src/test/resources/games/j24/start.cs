# J24: 3D passes and camera. Prints, on the first frame, what the script can read back;
# every frame records a rectangle in a layer pass, one in a named target drawn into the
# screen pass and shown on the screen, and one in the screen pass.
function Main_0
  int 0
  store 0
  # camera: fov 40, near 1, far 1000, position (0,100,100); the rest (target, roll, extras) 0
  builtin 930210730 0
  store 1
  float 40
  append 1
  float 1
  append 1
  float 1000
  append 1
  float 0
  append 1
  float 100
  append 1
  float 100
  append 1
  # a parallel light for the shadow pass: fov 0, looking down from above
  builtin 930210730 0
  store 5
  float 0
  append 5
  float 1
  append 5
  float 500
  append 5
  float 0
  append 5
  float 300
  append 5
  float 1
  append 5
  float 0
  append 5
  float 0
  append 5
  float 0
  append 5
  float 0
  append 5
  float 1024
  append 5
  float 0
  append 5
  float 0
  append 5
  float 1024
  append 5
loop:
  # layer pass 1 seen through the camera, draw order 3
  int 1
  int 3
  load 1
  builtin -1560965521 3
  pop
  builtin 1017640786 0
  store 3
  str "layer pass id "
  load 3
  add
  int 10
  call print_1
  pop
  builtin 1928320780 0
  store 6
  str "camera "
  load 6
  add
  int 10
  call print_1
  pop
  # the world origin on the screen, in UI units
  float 0
  float 0
  float 0
  ref 2
  builtin 992586870 4
  pop
  str "origin on screen "
  load 2
  add
  int 10
  call print_1
  pop
  # and that screen point back on the ground plane y=0; then a point higher up the screen
  int 0
  int 1
  get 2
  int 1
  int 1
  get 2
  float 0
  ref 2
  builtin -1378018408 4
  pop
  str "back on ground "
  load 2
  add
  int 10
  call print_1
  pop
  float 568.8889
  float 100
  float 0
  ref 2
  builtin -1378018408 4
  pop
  str "upper point on ground "
  load 2
  add
  int 10
  call print_1
  pop
  # light direction, fog (an empty range switches it off), depth, cull, material
  float 0
  float -1
  float 0
  builtin 582929851 3
  pop
  float 50
  float 10
  builtin -886136368 2
  pop
  int 1
  builtin 1676194886 1
  pop
  int 2
  builtin 1663939677 1
  pop
  float -50
  float -50
  float 100
  float 100
  builtin -1759097887 4
  pop
  builtin 1663939676 0
  pop
  # a billboard facing the camera: one more rectangle
  bool true
  bool false
  builtin 1272979824 2
  pop
  float -10
  float -10
  float 20
  float 20
  builtin -1759097887 4
  pop
  builtin 2036994156 0
  pop
  # a null light keeps the pass camera
  int 1
  null
  builtin -1560965522 2
  pop
  str "camera after a null light "
  builtin 1928320780 0
  add
  int 10
  call print_1
  pop
  # a shadow pass from the parallel light, blurred into post2
  str "posta"
  load 5
  builtin 1836977352 2
  pop
  str "postb"
  builtin 1428011569 1
  pop
  str "post2"
  builtin -927566816 1
  pop
  # a layer by name: the first name takes layer 0
  str "sky"
  int 0
  builtin -897212306 2
  pop
  str "sky pass id "
  builtin 1017640786 0
  add
  int 10
  call print_1
  pop
  # a named target: rectangle inside, then back to the enclosing pass
  str "post4"
  builtin 2138860629 1
  store 4
  str "target pass "
  load 4
  add
  int 10
  call print_1
  pop
  str "inside target id "
  builtin 1017640786 0
  add
  int 10
  call print_1
  pop
  float 0
  float 0
  float 64
  float 32
  builtin -1759097887 4
  pop
  builtin 1265734566 0
  pop
  str "after target id "
  builtin 1017640786 0
  add
  int 10
  call print_1
  pop
  # screen pass 0 with draw order 2
  int 0
  int 2
  builtin -1927375778 2
  pop
  str "screen pass id "
  builtin 1017640786 0
  add
  int 10
  call print_1
  pop
  float 10
  float 20
  ref 2
  builtin -566007786 3
  pop
  str "ui point on screen "
  load 2
  add
  int 10
  call print_1
  pop
  float 10
  float 20
  ref 2
  builtin -139670538 3
  pop
  str "screen point in ui "
  load 2
  add
  int 10
  call print_1
  pop
  # draw the target's pass here, then show it on the screen
  load 4
  builtin 1391678658 1
  pop
  str "post4"
  builtin -754597137 1
  pop
  # copy it to post8 through the "tint" program with a colour parameter
  str "tint"
  builtin 972112773 1
  pop
  int 0
  float 1
  float 0.5
  float 0.25
  float 1
  builtin 972112777 5
  pop
  str "post4"
  str "post8"
  builtin 1276060120 2
  pop
  builtin 972112772 0
  pop
  float 100
  float 80
  float 320
  float 200
  builtin -1759097887 4
  pop
  # back to the layer pass by its id
  load 3
  builtin 1928393311 1
  pop
  str "restored id "
  builtin 1017640786 0
  add
  int 10
  call print_1
  pop
  builtin 1252859529 0
  pop
  int 1
  int 11
  oplocal 0
  load 0
  int 1
  lt
  jumpf quiet
  jump loop
quiet:
  # later frames print nothing: the print function is muted
  str "quiet"
  int 1
  bool true
  put global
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
