# J10: the page of the second stack
function Main_0
  str "menu index "
  builtin -964105898 0 # this stack's index
  add
  str " loop "
  add
  builtin -327193223 0 # passes per frame
  add
  str " alpha "
  add
  builtin 1239390427 0 # alpha
  add
  str " top page "
  add
  int 1
  builtin 1475640296 1
  add
  builtin 73596374 1
  pop
  str "reached "
  str "Hello_1"
  str "from menu"
  bool false
  builtin -1627343441 3 # call a function on the top page of every other stack
  add
  str " "
  add
  str "Absent_1"
  str "x"
  bool false
  builtin -1627343441 3 # no page has it: nobody reached
  add
  builtin 73596374 1
  pop
  int 150
  builtin 2013521640 1 # set alpha (0 to 100)
  pop
  str "alpha "
  builtin 1239390427 0
  add
  int 40
  builtin 2013521640 1
  pop
  str " "
  add
  builtin 1239390427 0
  add
  builtin 2013521639 0 # alpha back to 100
  pop
  str " "
  add
  builtin 1239390427 0
  add
  builtin 73596374 1
  pop
  # two passes per frame for a while: the start page's frames show them
  int 2
  builtin 2136331246 1 # set passes per frame
  pop
  str "menu pass 1 of loop "
  builtin -327193223 0
  add
  builtin 73596374 1
  pop
  builtin 1252859529 0
  pop
  str "menu pass 2"
  builtin 73596374 1
  pop
  int 1
  builtin 2136331246 1
  pop
  str "sub.cs"
  builtin 849995957 1 # push a page
  pop
  builtin 1252859529 0
  pop
  str "menu resumed, top page "
  int 1
  builtin 1475640296 1
  add
  builtin 73596374 1
  pop
  str "sub3.cs"
  builtin 849995957 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
