# J17 touch, keys and gravity. The test touches the screen, presses the back key and tilts the phone.
function Main_0
  int 1                        # wait for a finger
  int 4
  call Until_1
  pop
  str "down"
  int 4
  call Show_1
  pop
  int 2                        # wait for it to move (a jitter below 15 px does not count)
  int 4
  call Until_1
  pop
  str "moved"
  int 4
  call Show_1
  pop
  str "pointer 0 at "          # x, y of a given pointer
  int 0
  builtin -1746358410 1
  add
  str ","
  add
  int 0
  builtin -1746357449 1
  add
  builtin 73596374 1
  pop
  str "active pointer state "  # the active pointer (-1): the first one down
  int -1
  builtin 715737935 1
  add
  builtin 73596374 1
  pop
  str "released pointer "      # the script takes it: the screen reads as free until it is lifted
  builtin -1667149593 0
  add
  builtin 73596374 1
  pop
  str "after release"
  int 4
  call Show_1
  pop
  int 0                        # wait for the finger to lift
  int 4
  call UntilUp_1
  pop
  int 400                      # a touch made up by the script, at 400,200 in UI units
  int 200
  int 1
  builtin 1626490461 3
  pop
  str "injected"
  int 4
  call Show_1
  pop
  int 0
  builtin 1931033071 1         # reset pointer 0
  pop
  str "reset 0"
  int 4
  call Show_1
  pop
  bool false
  builtin -1220648455 1        # input off
  pop
  str "input off"
  builtin 73596374 1
  pop
tilt:                          # touches are not taken; wait for the phone to tilt
  builtin 1252859529 0
  pop
  builtin -1233137423 0
  int 0
  eq
  jumpf tilted
  jump tilt
tilted:
  str "gravity "
  builtin -1233137423 0
  add
  str ","
  add
  builtin -1233136462 0
  add
  str ","
  add
  builtin -1233135501 0
  add
  builtin 73596374 1
  pop
  str "while off"
  int 4
  call Show_1
  pop
  bool true
  builtin -1220648455 1        # input on
  pop
  str "input on"
  builtin 73596374 1
  pop
key:                           # wait for a key
  builtin 1252859529 0
  pop
  builtin 1070025884 0
  int 0
  eq
  jumpf keyed
  jump key
keyed:
  str "first key "
  builtin 1070025884 0
  add
  str " down "
  add
  int 4
  builtin 1070025885 1
  add
  str " key 5 down "
  add
  int 5
  builtin 1070025885 1
  add
  builtin 73596374 1
  pop
  builtin 1931033070 0         # reset all: the keys too
  pop
  str "after reset key "
  builtin 1070025884 0
  add
  builtin 73596374 1
  pop
loop:
  builtin 1252859529 0
  pop
  jump loop

# prints the label, the touch state and x, y in UI units
function Show_1
  set 0
  load 0
  str " state "
  add
  builtin 715737934 0
  add
  str " at "
  add
  builtin -1746358411 0
  add
  str ","
  add
  builtin -1746357450 0
  add
  builtin 73596374 1
  pop
  null
  ret

# waits until the touch state is the given one
function Until_1
  set 0
again:
  builtin 1252859529 0
  pop
  builtin 398655557 0
  load 0
  eq
  jumpf again
  null
  ret

# waits until pointer 0 is up
function UntilUp_1
  set 0
again:
  builtin 1252859529 0
  pop
  int 0
  builtin 715737935 1
  load 0
  eq
  jumpf again
  null
  ret
