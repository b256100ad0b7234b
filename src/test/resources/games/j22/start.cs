# J22 shapes and text: each frame draws rectangles, ellipses, lines, polygons and texts.
function Main_0
  int 0                         # font 0 (the app's font0), glyphs in a 256x256 atlas; font 1 is the same
  int 256
  int 256
  int 64
  float 0
  float 0
  builtin 1158881378 6
  pop
  builtin 930210730 0           # a triangle: 0,0 40,0 20,30
  store 0
  float 0
  append 0
  float 0
  append 0
  float 40
  append 0
  float 0
  append 0
  float 20
  append 0
  float 30
  append 0
  builtin 930210730 0           # mistake: seven numbers, the last one has no partner
  store 1
  float 0
  append 1
  float 0
  append 1
  float 10
  append 1
  float 0
  append 1
  float 10
  append 1
  float 10
  append 1
  float 5
  append 1
loop:
  int 0
  builtin -1927375779 1         # screen pass 0
  pop
  float 10
  float 10
  float 100
  float 50
  builtin -1759097887 4         # filled rectangle: 4 corners
  pop
  float 10
  float 70
  float 100
  float 50
  builtin -381918848 4          # outlined rectangle: 4 corners
  pop
  float 200
  float 100
  int 40
  int 0
  int 360
  builtin 1761278761 5          # filled ellipse, radius 40, the whole turn: centre + 361 points
  pop
  float 300
  float 100
  int 40
  int 45
  int 90
  builtin 1969938922 5          # outlined arc of 90 degrees, turned by 45
  pop
  float 0
  float 0
  float 50
  float 50
  builtin -299064051 4          # line
  pop
  float 0
  float 0
  float 0
  float 50
  float 50
  float 50
  builtin -299064049 6          # line with depths
  pop
  load 0
  builtin -1794594775 1         # filled polygon: one triangle
  pop
  load 0
  builtin 378902920 1           # outlined polygon
  pop
  load 1
  builtin 378902920 1           # outlined polygon from seven numbers: three points
  pop
  int 32
  int 1
  builtin 212506436 2           # text style: size 32, palette colour 1
  pop
  str "Hi"
  int 0
  builtin -73412604 2           # text: two glyphs
  pop
  int 1205
  float 10
  float 40
  int 0
  builtin -73412602 4           # a number at 10,40: four glyphs
  pop
  str ""
  int 0
  builtin -73412604 2           # mistake: an empty text draws nothing
  pop
  int 24
  int 1
  bool true
  builtin -41466732 3           # text style: size 24, colour 1, bold: drawn with the font atlas
  pop
  int 1
  builtin 233290483 1           # font index 1
  pop
  str "Ok!"
  float 10
  float 80
  int 8
  builtin -73412602 4           # three glyphs, centred
  pop
  builtin 233290482 0           # font index 0 again
  pop
  int 24
  int 1
  int 0
  builtin 212506437 3           # text style with a second colour
  pop
  str "a b"
  float 10
  float 120
  int 0
  builtin -73412602 4           # the space takes no glyph: two
  pop
  builtin 1252859529 0
  pop
  jump loop
