# J12: the module as the patch folder holds it
function Version_0
  str "module from the patch"
  ret
