# J4: string utilities. Built-ins are called by made-up names with the engine's hashes.
function Main_0
  str "sub "
  str "hello world"
  int 6
  int 5
  builtin -2090648763 3 # substring from an index, of a length
  add
  builtin 73596374 1 # print
  pop
  str "split "
  str "a.b|c.d"
  str "."
  builtin -2001811379 2 # split on a literal (regex characters count as plain text)
  store 1
  load 1
  add
  str " parts "
  add
  load 1
  builtin 2001045816 1 # length
  add
  builtin 73596374 1
  pop
  str "index "
  str "banana"
  str "an"
  int 0
  builtin -807672899 3 # index of text, from a position
  add
  str " "
  add
  str "banana"
  str "an"
  int 2
  builtin -807672899 3
  add
  str " "
  add
  str "banana"
  str "x"
  int 0
  builtin -807672899 3 # not there: -1
  add
  builtin 73596374 1
  pop
  str "replace "
  str "a+b+c"
  str "+"
  str "-"
  builtin -455417496 3 # replace every occurrence
  add
  builtin 73596374 1
  pop
  str "escaped "
  str "cost $5 and $6"
  builtin 1436411180 1 # double every $
  add
  builtin 73596374 1
  pop
end:
  builtin 1252859529 0
  pop
  jump end
