# Points the icon of the user's existing desktop and Start-menu shortcuts whose target lies under
# InstallRoot at IconPath. Started by the launcher (Launcher.refreshWindowsShortcuts) on Windows.
param(
  [Parameter(Mandatory = $true)][string]$InstallRoot,
  [Parameter(Mandatory = $true)][string]$IconPath
)
$ErrorActionPreference = 'Stop'
$root = [System.IO.Path]::GetFullPath($InstallRoot).TrimEnd('\') + '\'
$shell = New-Object -ComObject WScript.Shell
$folders = @([Environment]::GetFolderPath('Desktop'), [Environment]::GetFolderPath('Programs'))
foreach ($folder in $folders) {
  if (-not (Test-Path -LiteralPath $folder)) { continue }
  foreach ($file in Get-ChildItem -LiteralPath $folder -Filter *.lnk -Recurse -File) {
    $link = $shell.CreateShortcut($file.FullName)
    if (-not $link.TargetPath) { continue }
    $target = [System.IO.Path]::GetFullPath($link.TargetPath)
    if ($target.StartsWith($root, [System.StringComparison]::OrdinalIgnoreCase)) {
      $link.IconLocation = "$IconPath,0"
      $link.Save()
      Write-Output "Icône mise à jour : $($file.FullName)"
    }
  }
}
