@echo off
rem eTIM environment, written by the eTIM Setup: call wnsetenv.bat, then run a program
rem with: java com.solralio.etim.main.ETIMLauncher (in the eTIM folder)
set JAVA_HOME=<JAVA_HOME>
set ETIM_HOME=<ETIM>
set PATH=%JAVA_HOME%\bin;%PATH%
set CLASSPATH=%ETIM_HOME%;%ETIM_HOME%\lib\*
