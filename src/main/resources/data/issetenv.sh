# eTIM environment on OS/400, written by the eTIM Setup: in QShell, in the eTIM
# folder, source it (. ./issetenv.sh), then run: java com.solralio.etim.main.ETIMLauncher
JAVA_HOME="<JAVA_HOME>"
PATH="$JAVA_HOME/bin:$PATH"
CLASSPATH="$(tr -s '\r\n' '::' < classpaths_etim)"
export JAVA_HOME PATH CLASSPATH
