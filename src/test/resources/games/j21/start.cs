# J21 images and sprites. sheet.ie: 2 sprites, frame 0 = one part, frame 1 = two parts;
# digits.ie: 12 glyph sprites (0-9, '+', '-') for labels; panel.ie: one sprite with 8-pixel borders.
function Main_0
  str "sheet.ie"
  int 1
  builtin -136516174 2          # image object: sheet.ie, frame 1
  store 0
  str "digits.ie"
  bool false
  float 1
  int 2
  builtin 1828991431 4          # image object for labels: no '+' sign, scale 1, spacing 2
  store 1
  str "panel.ie"
  int 0
  builtin -136516174 2
  store 2
  str "shot"
  int 64
  int 32
  int 0
  int 1
  int 1
  builtin 578089086 6           # offscreen target "shot": 64x32 RGBA, no depth, size as given
  pop
  str "frame x "
  load 0
  builtin 1218276405 1          # frame size of the image's own frame
  add
  str " y "
  add
  load 0
  builtin 1218290820 1
  add
  str ", frame 0: x "
  add
  load 0
  int 0
  builtin 1218276406 2
  add
  str " y "
  add
  load 0
  int 0
  builtin 1218290821 2
  add
  builtin 73596374 1
  pop
  str "coords "
  load 0
  builtin 1153326767 1          # texture coordinates and size of sprite 1
  add
  builtin 73596374 1
  pop
  str "loading "
  load 0
  builtin 1675413508 1          # still loading (only its outline there)? sheet.ie's texture repeats
  add
  builtin 73596374 1
  pop
loop:
  str "shot"
  builtin 2138860629 1          # record into the target "shot" (its pass number is kept)
  store 4
  float 0
  float 0
  float 64
  float 32
  builtin -1759097887 4         # a filled rectangle in it
  pop
  builtin 1265734566 0          # back to the enclosing pass
  pop
  int 0
  builtin -1927375779 1         # screen pass 0
  pop
  load 0
  builtin 1053982825 1          # draw the image's frame 1: two parts
  pop
  load 0
  int 0
  builtin 1053982826 2          # draw frame 0: one part
  pop
  load 0
  float 100
  float 50
  builtin 1053982827 3          # frame 1 at 100,50
  pop
  load 0
  int 0
  float 200
  float 50
  builtin 1053982828 4          # frame 0 at 200,50
  pop
  load 2
  float 10
  float 300
  float 200
  float 80
  int 0
  builtin 376774597 6           # nine-patch 200x80: one draw of nine cells
  pop
  load 1
  int 1205
  int 0
  builtin -2018908424 3         # label of the number 1205: four glyphs
  pop
  load 1
  int -7
  int 0
  builtin -2018908424 3         # label of -7: sign glyph and digit
  pop
  load 1
  str "10:25"
  float 400
  float 10
  int 0
  builtin -2018908422 5         # label of a text at 400,10: five glyphs (":" is glyph 10)
  pop
  str "shot"
  builtin 1424853332 1          # the offscreen target as an image
  pop
  str "shot"
  float 500
  float 300
  int 0
  builtin 1424853335 4          # ... at 500,300
  pop
  str "shot"
  float 600
  float 300
  int 8
  int 4
  int 16
  int 16
  builtin 1424853338 7          # ... a 16x16 clip of it
  pop
  str "shot"
  float 700
  float 300
  int 0
  int 0
  int 0
  int 0
  builtin 1424853338 7          # mistake: an empty clip draws the whole target
  pop
  load 4
  builtin 4208094 1             # the target's pass: drawn first, then shown as an image
  pop
  load 3
  jumpf first                   # local 3 is null on the first pass only
  jump next
first:
  str "first frame drawn"
  builtin 73596374 1
  pop
next:
  bool true
  store 3
  builtin 1252859529 0
  pop
  jump loop
