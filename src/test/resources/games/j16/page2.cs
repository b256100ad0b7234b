# J16: a pushed page with its own music; it closes itself on a touch
function Main_0
  int 4
  builtin -1905666138 1
  pop
  str "page2 music "
  builtin 1948522691 0
  add
  builtin 73596374 1
  pop
  int 4
  call Touched_0
  pop
  builtin 553317626 0          # close this page
  pop
loop:
  builtin 1252859529 0
  pop
  jump loop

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
