# J10: pushed over menu.cs, replaces itself with sub2.cs
function Main_0
  str "sub, top page "
  int 1
  builtin 1475640296 1
  add
  builtin 73596374 1
  pop
  str "sub2.cs"
  builtin -693133939 1 # replace this page
  pop
end:
  builtin 1252859529 0
  pop
  jump end
