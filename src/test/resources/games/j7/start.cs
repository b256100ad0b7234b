# J7: maths (angles in degrees) and bit fields. Built-ins are called by made-up names with the engine's hashes.
function Main_0
  str "sqrt "
  float 2.25
  builtin -894746414 1 # square root
  add
  str " pow "
  add
  int 2
  int 10
  builtin 106858507 2 # power
  add
  str " sin "
  add
  int 30
  builtin 109441674 1 # sine
  int 2
  builtin -526561473 2 # to text with 2 decimals
  add
  str " cos "
  add
  int 60
  builtin 94848889 1 # cosine
  int 2
  builtin -526561473 2
  add
  str " tan "
  add
  int 45
  builtin 110126867 1 # tangent
  int 2
  builtin -526561473 2
  add
  str " atan2 "
  add
  int 1
  int -1
  builtin -692565051 2 # angle of (x -1, y 1)
  add
  builtin 73596374 1 # print
  pop
  str "floor "
  float -1.5
  builtin -766026562 1 # floor
  add
  str " ceil "
  add
  float 1.25
  builtin -1364170889 1 # ceil
  add
  str " round "
  add
  float 2.5
  builtin 1385468352 1 # round
  add
  str " "
  add
  float -2.5
  builtin 1385468352 1
  add
  str " sqrt of -1 "
  add
  int -1
  builtin -894746414 1 # not a number, no error
  add
  builtin 73596374 1
  pop
  # bit fields: value, offset, mask of the field (and the new field value)
  str "field "
  int 43981 # 0xABCD
  int 4
  int 255
  builtin 1949573067 3 # get a bit field: 0xBC
  add
  str " set "
  add
  int 43981
  int 4
  int 255
  int 18
  builtin 1388460608 4 # set a bit field: 0xA12D
  add
  builtin 73596374 1
  pop
  # overlap of two rectangles [x, y, w, h]
  builtin 930210730 0 # new array
  store 3
  str "overlap "
  int 0
  int 0
  int 10
  int 10
  int 10
  call Rect_4
  int 5
  int 6
  int 10
  int 10
  int 10
  call Rect_4
  ref 3
  builtin -1934187245 3 # intersect, the overlap goes to the third
  add
  str " "
  add
  load 3
  add
  str " apart "
  add
  int 0
  int 0
  int 2
  int 2
  int 10
  call Rect_4
  int 5
  int 5
  int 1
  int 1
  int 10
  call Rect_4
  ref 3
  builtin -1934187245 3
  add
  str " "
  add
  load 3
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end

function Rect_4
  set 3
  set 2
  set 1
  set 0
  builtin 930210730 0
  store 4
  load 4
  load 0
  builtin 1237835885 2
  pop
  load 4
  load 1
  builtin 1237835885 2
  pop
  load 4
  load 2
  builtin 1237835885 2
  pop
  load 4
  load 3
  builtin 1237835885 2
  pop
  load 4
  ret
