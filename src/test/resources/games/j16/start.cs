# J16 sound and music: 0001.we and 0004.we are music, 0002.we an effect, 0003.we a voice; 0009.we is missing.
# The game goes on each time the screen is touched.
function Main_0
  int 1
  builtin -1905666138 1        # play music 1 (this page remembers it)
  pop
  str "music "
  builtin 1948522691 0         # current music id
  add
  builtin 73596374 1
  pop
  int 50
  builtin 1562633074 1         # music volume 50
  pop
  int 80
  builtin 1681701536 1         # effect volume 80
  pop
  int 2
  builtin 1878694584 1         # play effect 2
  pop
  int 2
  builtin 1878694584 1         # again in the same frame: played once
  pop
  int 3
  int 50
  builtin 1176175183 2         # voice 3 at half the effect volume
  pop
  int 9
  builtin 1878694584 1         # an effect that is not there
  pop
  str "sounds started"
  builtin 73596374 1
  pop
  int 4
  call Touched_0
  pop
  str "page2.cs"
  builtin 849995957 1          # push a page that plays its own music
  pop
  builtin 1252859529 0         # this page waits while the other runs
  pop
  int 0
  store 0
back:                          # a few frames for the page change to settle
  int 1
  int 11
  oplocal 0
  builtin 1252859529 0
  pop
  load 0
  int 4
  lt
  jumpf resumed
  jump back
resumed:
  str "back on start, music "
  builtin 1948522691 0
  add
  builtin 73596374 1
  pop
  int 4
  call Touched_0
  pop
  int 1
  builtin -211015951 1         # unload music 1 while it plays
  pop
  str "unloaded, music "
  builtin 1948522691 0
  add
  builtin 73596374 1
  pop
  int 4
  builtin -1905666138 1        # then play music 4
  pop
  int 4
  call Touched_0
  pop
  builtin 1601973143 0         # stop music
  pop
  builtin 1714749573 0         # stop effects
  pop
  int 100
  builtin 1562633074 1         # volumes back to full
  pop
  int 100
  builtin 1681701536 1
  pop
  str "stopped, music "
  builtin 1948522691 0
  add
  builtin 73596374 1
  pop
loop:
  builtin 1252859529 0
  pop
  jump loop

# waits for a touch to go down and up again
function Touched_0
down:
  builtin 1252859529 0
  pop
  builtin 398655557 0
  int 0
  eq
  jumpf up
  jump down
up:
  builtin 1252859529 0
  pop
  builtin 398655557 0
  int 0
  eq
  jumpf up
  null
  ret
