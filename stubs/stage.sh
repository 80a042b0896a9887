#!/usr/bin/env bash
# Staging: builds the game stand-in jar, lays out a client payload (app/, runtime/, assets/) and a
# launcher payload (target/launcher.jar and the runtime stand-in), publishes both with the staging
# key into target/staging-channel/{client,launcher}/, and starts the staging server stand-in on
# that channel in the background (HTTPS on 127.0.0.1:443, so run it as root).
# Usage: stubs/stage.sh [VERSION [SEQUENCE]]   (defaults 1.0 and 1; publish a higher SEQUENCE to
# see the updates arrive)
set -e
cd "$(dirname "$0")/.."
version=${1:-1.0}
sequence=${2:-1}
stage=target/staging
[ -f target/launcher.jar ] || mvn -B -q package -DskipTests
rm -rf "$stage/classes" "$stage/client" "$stage/launcher"
mkdir -p "$stage/classes" "$stage/client/app" "$stage/client/assets" "$stage/launcher/app"
javac -d "$stage/classes" $(find stubs/game -name '*.java')
jar --create --file "$stage/client/app/rallato-game.jar" -C "$stage/classes" .
cp -r stubs/runtime "$stage/client/runtime"
cp stubs/thytan-games-intro.zip "$stage/client/assets/"
cp target/launcher.jar "$stage/launcher/app/launcher.jar"
cp -r stubs/runtime "$stage/launcher/runtime"
cat > "$stage/Platform.java" <<'JAVA'
public class Platform { public static void main(String[] a) { System.out.print(com.rallato.update.Patcher.platform()); } }
JAVA
platform=$(java -cp target/launcher.jar "$stage/Platform.java")
for product in client launcher; do
  java -cp target/launcher.jar com.rallato.update.Publish publish "$stage/$product" target/staging-channel/$product \
    stubs/staging-release-private.der $product "$version" "$sequence" "$platform"
done
if ! grep -qs STAGING_SERVER_READY "$stage/server.log" || ! pgrep -f StagingServer.java >/dev/null; then
  nohup java stubs/StagingServer.java target/staging-channel > "$stage/server.log" 2>&1 &
  for _ in $(seq 100); do grep -qs STAGING_SERVER_READY "$stage/server.log" && break; sleep 0.2; done
fi
grep STAGING_SERVER_READY "$stage/server.log"
