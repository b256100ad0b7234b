# J15 data tables: table 15 (0015.te) has groups [name, price, weight] and [tags...]
function Main_0
  # row count
  str "rows "
  int 15
  builtin -247726135 1
  add
  builtin 73596374 1
  pop
  # row 1 with all groups, kept (a fresh object)
  str "row 1 all "
  int 15
  int 1
  bool true
  builtin -663360961 3
  add
  builtin 73596374 1
  pop
  # row 2, only group 1, pooled
  builtin 930210730 0
  store 0
  int 1
  append 0
  str "row 2 groups [1] "
  int 15
  int 2
  load 0
  bool false
  builtin -663360960 4
  add
  builtin 73596374 1
  pop
  # row 3 with groups 0 and 1 listed
  int 0
  store 1
  builtin 930210730 0
  store 1
  int 0
  append 1
  int 1
  append 1
  str "row 3 groups [0,1] "
  int 15
  int 3
  load 1
  bool true
  builtin -663360960 4
  add
  builtin 73596374 1
  pop
  str "done"
  builtin 73596374 1
  pop
loop:
  builtin 1252859529 0
  pop
  jump loop
