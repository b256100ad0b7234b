# J29: terrain. field.ee is an L of three 100-unit squares (x 0-200 by z 0-100, and x 100-200
# by z 100-200), two triangles each; heights are sampled in one 64-unit block (row*10 + column).
# A layer pass camera looks down at (150,0,50) from (150,400,250).
function Main_0
  str "field.xx"
  builtin -996236111 1
  pop
  str "height at 20,30 "
  float 20
  float 30
  builtin -1571300202 2
  add
  str ", contains 50,50 "
  add
  float 50
  float 50
  builtin -463879139 2
  add
  str " 150,150 "
  add
  float 150
  float 150
  builtin -463879139 2
  add
  str " 50,150 "
  add
  float 50
  float 150
  builtin -463879139 2
  add
  builtin 73596374 1
  pop
  # a path around the inner corner, then one to a point off the ground
  str "path "
  float 20
  float 90
  float 180
  float 120
  bool false
  ref 2
  builtin 1437109 6
  add
  str " "
  add
  load 2
  add
  builtin 73596374 1
  pop
  null
  store 2
  str "path off the ground "
  float 20
  float 90
  float 50
  float 150
  bool false
  ref 2
  builtin 1437109 6
  add
  builtin 73596374 1
  pop
  # slides: one ends on the ground, one runs into the wall at z 100
  str "slide "
  float 50
  float 20
  float 0
  float 30
  ref 2
  builtin 435400013 5
  pop
  load 2
  add
  str " into the wall "
  add
  float 30
  float 95
  float 0
  float 10
  ref 3
  builtin 435400013 5
  pop
  load 3
  add
  builtin 73596374 1
  pop
  builtin 930210730 0
  store 4
  float 40
  append 4
  float 1
  append 4
  float 1000
  append 4
  float 150
  append 4
  float 400
  append 4
  float 250
  append 4
  float 150
  append 4
  float 0
  append 4
  float 50
  append 4
  float 0
  append 4
  str "blob.ie"
  builtin -719616053 1
  pop
loop:
  int 0
  load 4
  builtin -1560965522 2
  pop
  load 0
  jumpf picks
  jump shadow
picks:
  bool true
  store 0
  # the ground under the middle of the screen (UI 569,320), and where that ray meets y = 0
  str "picked "
  int 569
  int 320
  ref 2
  builtin 435400011 3
  add
  str " "
  add
  load 2
  add
  str " at height 0 "
  add
  int 569
  int 320
  float 0
  ref 3
  builtin 435400012 4
  add
  str " "
  add
  load 3
  add
  builtin 73596374 1
  pop
shadow:
  # a model (a quad here) with a blob shadow under it, 40 above (20,30): the ground there is 32
  float -5
  float -5
  float 10
  float 10
  builtin -1759097887 4
  pop
  float 20
  float 40
  float 30
  builtin -1840651902 3
  pop
  float 10
  builtin -1583035850 1
  pop
  builtin 1252859529 0
  pop
  jump loop
