#!/usr/bin/env bash
# Builds the sample book data from data/sql/*.sql:
#   - deflated SQLite books (*.zbook), zlib format as read by java.util.zip.InflaterInputStream
#   - zipped Lucene 3.5 search indexes (index.zip, Lucene files at the zip root)
#   - the sample audio file alder-1.mp3 (needs espeak-ng + sox with mp3 support; skipped otherwise)
#   - the app-list icons (small solid-colour PNGs)
#
# Run from anywhere:  bash data/build-data.sh
# Environment:
#   BOM_CLASSES  classpath of the app's compiled classes (default: target/classes)
#   M2_REPO      local Maven repository (default: ~/.m2/repository)
# Needs: sqlite3, python3, java 17+.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$ROOT"

BOM_CLASSES="${BOM_CLASSES:-target/classes}"
M2_REPO="${M2_REPO:-$HOME/.m2/repository}"

JARS=(
  "$M2_REPO/org/apache/lucene/lucene-core/3.5.0/lucene-core-3.5.0.jar"
  "$M2_REPO/org/apache/lucene/lucene-analyzers/3.5.0/lucene-analyzers-3.5.0.jar"
  "$M2_REPO/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar"
  "$M2_REPO/org/jetbrains/kotlin/kotlin-stdlib/1.9.25/kotlin-stdlib-1.9.25.jar"
)
for tool in sqlite3 python3 java; do
  command -v "$tool" >/dev/null || { echo "error: $tool not found" >&2; exit 1; }
done
for jar in "${JARS[@]}"; do
  [ -f "$jar" ] || { echo "error: missing jar $jar" >&2; exit 1; }
done
[ -e "$BOM_CLASSES/org/valnoria/bom/search/CustomAnalyzer.class" ] || [ -f "$BOM_CLASSES" ] || {
  echo "error: compiled app classes not found in BOM_CLASSES=$BOM_CLASSES" >&2; exit 1; }
CP="$BOM_CLASSES"
for jar in "${JARS[@]}"; do CP="$CP:$jar"; done

WORK="$(mktemp -d)"
trap 'rm -rf "$WORK"' EXIT

ASSETS=src/main/assets/books
STUBS=stubs/content/mobile/glweb2
mkdir -p "$ASSETS/English" "$STUBS/books/English" "$STUBS/books/Spanish" "$STUBS/audio/English"

# build_db OUT.db SQL_FILE... : runs the SQL files, in order, into a new database.
build_db() {
  local out="$1"; shift
  rm -f "$out"
  cat "$@" | sqlite3 -bail -batch -init /dev/null "$out"
  sqlite3 -batch -init /dev/null "$out" 'VACUUM;'
  local check
  check="$(sqlite3 -batch -init /dev/null "$out" 'PRAGMA integrity_check;')"
  [ "$check" = ok ] || { echo "error: integrity check of $out: $check" >&2; exit 1; }
}

# deflate IN OUT : zlib-compresses a file.
deflate() {
  python3 -c 'import sys, zlib
data = open(sys.argv[1], "rb").read()
open(sys.argv[2], "wb").write(zlib.compress(data, 9))' "$1" "$2"
}

# build_index DB CODE OUT_ZIP CHECK_WORD... : Lucene index of DB, zipped flat.
build_index() {
  local db="$1" code="$2" zip="$3"; shift 3
  local dir="$WORK/index-$(basename "$db" .db)"
  rm -rf "$dir"
  java -cp "$CP" "$ROOT/data/BuildIndex.java" "$db" "$code" "$dir" "$@"
  python3 -c 'import os, sys, zipfile
src, out = sys.argv[1], sys.argv[2]
names = sorted(n for n in os.listdir(src) if n != "write.lock")
tmp = out + ".tmp"
with zipfile.ZipFile(tmp, "w", zipfile.ZIP_DEFLATED) as z:
    for n in names:
        info = zipfile.ZipInfo(n, date_time=(2026, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        info.external_attr = 0o644 << 16
        with open(os.path.join(src, n), "rb") as f:
            z.writestr(info, f.read())
os.replace(tmp, out)
print("zipped", len(names), "files into", out)' "$dir" "$zip"
}

echo "== English edition 1"
build_db "$WORK/bom.en.1.db" data/sql/english.sql
deflate "$WORK/bom.en.1.db" "$ASSETS/English/bom.en.1.zbook"
build_index "$WORK/bom.en.1.db" en "$ASSETS/English/index.zip" lantern harvest renewed

echo "== English edition 2"
build_db "$WORK/bom.en.2.db" data/sql/english.sql data/sql/english-2.sql
deflate "$WORK/bom.en.2.db" "$STUBS/books/English/bom.en.2.zbook"
build_index "$WORK/bom.en.2.db" en "$STUBS/books/English/index.zip" lantern harvest renewed

echo "== Spanish edition 1"
build_db "$WORK/bom.es.1.db" data/sql/spanish.sql
deflate "$WORK/bom.es.1.db" "$STUBS/books/Spanish/bom.es.1.zbook"
build_index "$WORK/bom.es.1.db" es "$STUBS/books/Spanish/index.zip" faro lantern

echo "== Audio"
MP3="$STUBS/audio/English/alder-1.mp3"
if command -v espeak-ng >/dev/null && command -v sox >/dev/null && sox -h 2>/dev/null | grep -qw mp3; then
  espeak-ng -v en -s 150 -w "$WORK/alder-1.wav" "Alder, chapter one."
  sox "$WORK/alder-1.wav" -r 22050 -c 1 -C 48 "$WORK/alder-1.mp3"
  mv "$WORK/alder-1.mp3" "$MP3"
  echo "wrote $MP3 ($(soxi -D "$MP3") s)"
else
  echo "warning: espeak-ng or sox with mp3 support missing; keeping existing $MP3" >&2
  [ -f "$MP3" ] || echo "warning: $MP3 does not exist" >&2
fi

echo "== App icons"
python3 - stubs/content/mobile/config/apps/android/icons <<'PY'
import os, struct, sys, zlib

# One solid-colour 48x48 PNG per icon name used in eng.json / spa.json.
ICONS = {
    "bom": (0x8a, 0x5a, 0x2b),
    "atlas": (0x2e, 0x6b, 0x8f),
    "hymns": (0x6a, 0x3d, 0x8c),
    "journal": (0x3f, 0x7d, 0x3a),
    "calendar": (0xb3, 0x3b, 0x3b),
}

def png(rgb, size=48):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    ihdr = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")

out = sys.argv[1]
os.makedirs(out, exist_ok=True)
for name, rgb in ICONS.items():
    with open(os.path.join(out, name + ".png"), "wb") as f:
        f.write(png(rgb))
print("wrote", len(ICONS), "icons into", out)
PY

echo "done"
