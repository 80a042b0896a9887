/*
 * Copies the last 200 lines of a UTF-8 log file to a clipboard, joined with newlines, and returns
 * how many lines were copied.
 */
package com.rallato.launcher;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;

final class RecentLauncherLogs{
 static int copy(Path log,Clipboard clipboard) throws IOException{
  ArrayDeque<String> lines=new ArrayDeque<>(200);
  try(BufferedReader reader=Files.newBufferedReader(log,StandardCharsets.UTF_8)){
   for(String line;(line=reader.readLine())!=null;){
    if(lines.size()==200)lines.removeFirst();
    lines.addLast(line);
   }
  }catch(NoSuchFileException missing){return 0;}
  // A missing or empty log returns 0 and leaves the clipboard untouched.
  if(lines.isEmpty())return 0;
  clipboard.setContents(new StringSelection(String.join("\n",lines)),null);
  return lines.size();
 }
}
