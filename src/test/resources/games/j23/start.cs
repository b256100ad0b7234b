# J23 draw state: colour stack, clear colour, origin, blend mode, transforms, mirror, clips, stencils, offsets.
function Main_0
  str "white.ie"
  int 0
  builtin -136516174 2
  store 0
loop:
  int 0
  builtin -1927375779 1         # screen pass 0
  pop
  int 255
  int 128
  int 0
  builtin -371755115 3          # push an rgb colour
  pop
  str "rgb "
  builtin 1986406942 0          # the current colour
  add
  builtin 73596374 1
  pop
  float 0.5
  builtin 2065786574 1          # push an alpha
  pop
  str "alpha "
  builtin 1986406942 0
  add
  builtin 73596374 1
  pop
  int 0
  builtin -371755117 1          # push palette colour 0 (black)
  pop
  str "palette 0 "
  builtin 1986406942 0
  add
  builtin 73596374 1
  pop
  builtin -371755118 0          # pop, pop, pop
  pop
  builtin 2065786573 0
  pop
  builtin -371755118 0
  pop
  builtin -371755118 0          # mistake: one pop too many, the base colour stays
  pop
  str "popped "
  builtin 1986406942 0
  add
  builtin 73596374 1
  pop
  float 0
  builtin 2065786574 1          # alpha 0: the image below is not drawn
  pop
  load 0
  builtin 1053982825 1
  pop
  builtin 2065786573 0
  pop
  int 32
  int 64
  int 128
  builtin -831972148 3          # clear colour
  pop
  float 10
  float 110
  builtin -1000652972 2         # origin: distances 10 to 110 of this pass (its draws take the distance-fog variant)
  pop
  int 2
  builtin 1550934983 1          # blend mode 2
  pop
  float 255
  float 0
  float 0
  float 500
  builtin -1182290512 4         # colour override of this pass (outlines of 3D models use it)
  pop
  float 10
  float 20
  builtin -1840651903 2         # translate 10,20
  pop
  builtin 1655149287 0          # the current matrix (in UI units)
  store 1
  builtin 930210730 0
  store 2
  load 1
  ref 2
  builtin -453520786 2          # its translation
  pop
  str "translated "
  load 2
  add
  builtin 73596374 1
  pop
  float 100
  float 0
  float 0
  builtin -1840651902 3         # translate 100,0,0 more
  pop
  load 1
  builtin -116586916 1          # then multiply the current transform by the matrix kept before: 110,20 and 10,20 more
  pop
  builtin 1655149287 0
  ref 2
  builtin -453520786 2
  pop
  str "multiplied "
  load 2
  add
  builtin 73596374 1
  pop
  float 2
  float 3
  builtin 1910893181 2          # scale 2,3
  pop
  builtin 1655149287 0
  ref 2
  builtin -1347213753 2
  pop
  str "scaled "
  load 2
  add
  builtin 73596374 1
  pop
  float 90
  builtin -40305075 1           # rotate 90 degrees about z
  pop
  builtin 1655149287 0
  ref 2
  builtin -371987545 2
  pop
  str "rotated "
  load 2
  add
  builtin 73596374 1
  pop
  float 0
  float 0
  float 10
  float 10
  builtin -1759097887 4         # a filled rectangle with this transform and blend mode
  pop
  int 1
  builtin 1550934983 1
  pop
  builtin 2082924630 0          # mirror on
  pop
  float 0
  float 0
  float 10
  float 10
  builtin -381918848 4          # an outlined rectangle, mirrored
  pop
  builtin -1694960650 0         # mirror off
  pop
  float 110
  float 10
  float -100
  float 50
  builtin 123695623 4           # clip rectangle; its negative width is turned into 10,10 100x50
  pop
  float 20
  float 20
  float 30
  float 30
  builtin -1759097887 4         # drawn inside the clip
  pop
  builtin 123695619 0           # end of the clip
  pop
  builtin 1990482382 0          # a stencil level: its shape first
  pop
  float 0
  float 0
  float 50
  float 50
  builtin -1759097887 4
  pop
  builtin -2055444833 0         # then what is drawn inside it
  pop
  float 10
  float 10
  float 20
  float 20
  builtin -1759097887 4
  pop
  builtin -1538362817 0         # end of the stencil level
  pop
  int 5
  builtin -2126254274 1         # draw offset 5 ...
  pop
  builtin -1975392870 0         # ... and back
  pop
  builtin -1870761775 0         # draws not counted ...
  pop
  builtin -1353679759 0         # ... and counted again
  pop
  builtin -358740872 0          # clip depth on (no Y flip on a screen pass) ...
  pop
  builtin -1753784462 0         # ... and off
  pop
  str "changed "
  builtin -627392192 0          # did this frame record anything since the last mark?
  add
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  jump loop
