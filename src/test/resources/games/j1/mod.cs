# J1 module: included by start.cs, then unloaded
function Twice_1
  set 0
  load 0
  int 2
  mul
  ret
