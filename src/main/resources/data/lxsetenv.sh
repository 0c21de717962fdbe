# eTIM environment, written by the eTIM Setup: source it (. ./lxsetenv.sh), then
# run a program with: java com.solralio.etim.main.ETIMLauncher (in the eTIM folder)
JAVA_HOME="<JAVA_HOME>"
ETIM_HOME="<ETIM>"
PATH="$JAVA_HOME/bin:$PATH"
CLASSPATH="$ETIM_HOME:$ETIM_HOME/lib/*"
export JAVA_HOME ETIM_HOME PATH CLASSPATH
