# J19 text areas and fonts. Font 0 is the TTF asset font0.bin with its metrics font0.def (DejaVu Sans Mono:
# every character 0.602 of the size wide). The test taps the clickable word.
function Main_0
  int 24                       # font: size 24 (scale 1, spacing 2)
  str "font.ie"
  int 2
  float 1
  builtin 209417399 4
  pop
  int 0                        # font 0 with its glyph atlas 512x512, 256 glyphs, no extra spacing
  int 512
  int 512
  int 256
  float 0
  float 0
  builtin 1158881378 6
  pop
  str "measure Hello at 24 "
  str "Hello"
  int 24
  builtin 500790796 2
  add
  builtin 73596374 1
  pop
  str "measure Hello at 48 "
  str "Hello"
  int 48
  builtin 500790796 2
  add
  builtin 73596374 1
  pop
  str "measure 12345 "
  int 12345
  int 24
  builtin 500790796 2
  add
  builtin 73596374 1
  pop
  str "measure nothing "           # an empty text measures 0
  str ""
  int 24
  builtin 500790796 2
  add
  builtin 73596374 1
  pop
  str "measure a letter the font has no metrics for "   # the fallback box: one size wide
  str "é"
  int 24
  builtin 500790796 2
  add
  builtin 73596374 1
  pop
  # one line, no width limit: size 24, colour 1
  str "Plain $c02text"
  int 0
  int 24
  int 1
  builtin -1135134037 4
  store 0
  str "plain: lines "
  load 0
  builtin 260900758 1
  add
  str " width "
  add
  load 0
  builtin 2068281209 1
  add
  builtin 73596374 1
  pop
  # 200 units wide, lines 30 apart, size 24: a clickable word ($e00 ... $e00), a long line and a new line
  str "Tap $e00here$e00 now, then read on$nEnd"
  int 200
  int 30
  int 0
  int 24
  int 0
  builtin -1135134035 6
  store 1
  str "area: lines "
  load 1
  builtin 260900758 1
  add
  str " height "
  add
  load 1
  builtin 2068266794 1
  add
  str " width "
  add
  load 1
  builtin 2068281209 1
  add
  builtin 73596374 1
  pop
  load 1
  str "note"
  str "Clicked_1"
  str "Tip_1"
  builtin -186568266 4         # click and tip scripts, with "note" for them
  pop
loop:
  int 0
  builtin -1927375779 1        # screen pass
  pop
  load 1
  int 0
  int -1                       # every line
  float 100
  float 100
  builtin 1475611892 5
  pop
  load 0
  int 0
  int 1                        # a range: line 0 only
  float 100
  float 400
  builtin 1475611892 5
  pop
  builtin 1252859529 0
  pop
  jump loop

function Clicked_1
  set 0
  str "clicked span "
  int 0
  int 1
  get 0
  add
  str " with "
  add
  int 1
  int 1
  get 0
  add
  builtin 73596374 1
  pop
  null
  ret

function Tip_1
  set 0
  str "tipped"
  int 1
  get global
  jumpf_keep first
  ret
first:
  pop
  str "tipped"
  int 1
  bool true
  put global
  str "tip for span "
  int 0
  int 1
  get 0
  add
  str " at "
  add
  int 2
  int 1
  get 0
  add
  str ","
  add
  int 3
  int 1
  get 0
  add
  str " width "
  add
  int 4
  int 1
  get 0
  add
  builtin 73596374 1
  pop
  null
  ret
