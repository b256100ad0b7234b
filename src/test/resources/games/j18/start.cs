# J18 buttons. button.ae: tracks 0-3 show green (up), yellow (down), red (let go), grey (held pressed);
# its area is 100,100 200x100 (UI units). The test taps outside it, then on it twice.
function Main_0
  str "button.ae"
  int 4                        # states 0-4 on tracks 0,1,0,2,3
  builtin -185436287 2
  store 0
  int 200                      # a 200x100 button without art, right edge and middle on its place (alignment 3)
  int 100
  int 3
  builtin -185436286 3
  store 1
  str "b2 has no animation "
  load 1
  builtin -1129166098 1
  null
  eq
  add
  builtin 73596374 1
  pop
  load 1
  str "button.ae"
  int 0
  builtin -2055969700 2        # an animation on track 0
  builtin -1740089501 2        # given to b2
  pop
  str "b2 has no animation "
  load 1
  builtin -1129166098 1
  null
  eq
  add
  builtin 73596374 1
  pop
  load 1
  bool false
  builtin -764115704 2         # b2 held pressed
  pop
  int -1
  store 2
  int -1
  store 3
  int 0
  store 4
loop:
  int 0
  builtin -1927375779 1        # screen pass
  pop
  load 0
  float 0
  float 0
  builtin -1934672950 3        # update and draw b1
  store 5
  load 5
  load 2
  eq
  jumpt_keep same1
  pop
  str "b1 state "
  load 5
  add
  str " on track "                # the track (colour) its animation shows
  add
  load 0
  builtin -1129166098 1
  builtin -816500179 1
  add
  builtin 73596374 1
  pop
  load 5
  store 2
  load 5
  int 1
  eq
  jumpf same1b
  int 1
  int 11
  oplocal 4
  load 4
  int 2
  eq
  jumpf same1b
  builtin -1846236208 0        # the second press: clear the active button
  pop
  str "cleared"
  builtin 73596374 1
  pop
  jump same1b
same1:
  pop
same1b:
  load 1
  float 600
  float 300
  builtin -1934672950 3        # update and draw b2
  store 6
  load 6
  load 3
  eq
  jumpt_keep same2
  pop
  str "b2 state "
  load 6
  add
  str " on track "
  add
  load 1
  builtin -1129166098 1
  builtin -816500179 1
  add
  builtin 73596374 1
  pop
  load 6
  store 3
  jump next
same2:
  pop
next:
  builtin 1252859529 0
  pop
  jump loop
