# J10: closes the pages under it, then itself, which closes the stack
function Main_0
  str "sub3 trims"
  builtin 73596374 1
  pop
  builtin -1921341406 0 # close every page but this one
  pop
  builtin 553317626 0
  pop
end:
  builtin 1252859529 0
  pop
  jump end
