# J12: the module as the outline archive update.out holds it
function Version_0
  str "module from the outline"
  ret
