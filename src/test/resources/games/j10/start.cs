# J10: pages and screen stacks. start.cs is the bottom stack; it opens menu.cs as a second stack.
function Main_0
  str "stacks above the first "
  builtin -352744685 0 # stack count, less one
  add
  str " page "
  add
  int 0
  builtin 1475640296 1 # name of the top page of a stack
  add
  str " index "
  add
  builtin -964105898 0 # this stack's index
  add
  builtin 73596374 1 # print
  pop
  str "menu.cs"
  bool false
  bool false
  builtin 631155827 3 # open a stack (keep previous, modal)
  pop
  str "busy "
  builtin -817699452 0 # pages are changing
  add
  builtin 73596374 1
  pop
wait:
  builtin 1252859529 0
  pop
  str "tick"
  builtin 73596374 1
  pop
  builtin -352744685 0
  int 0
  gt
  jumpf closed
  jump wait
closed:
  str "menu stack closed, stacks above the first "
  builtin -352744685 0
  add
  str " busy "
  add
  builtin -817699452 0
  add
  builtin 73596374 1
  pop
  int 3
  builtin 1252859530 1 # wait 3 frames
  pop
  str "busy "
  builtin -817699452 0
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end

# called from the other stack
function Hello_1
  set 0
  str "start hello "
  load 0
  add
  builtin 73596374 1
  pop
  null
  ret
