# J10: replaced sub.cs, closes itself
function Main_0
  str "sub2, top page "
  int 1
  builtin 1475640296 1
  add
  builtin 73596374 1
  pop
  builtin 553317626 0 # close this page
  pop
end:
  builtin 1252859529 0
  pop
  jump end
