#!/usr/bin/env bash
# Compiles the app (main) or its tests (test); pom.xml runs it after Maven has copied the
# libraries: the AARs to target/aars, the jars' class path to target/classpath.txt, and the Kotlin
# compiler with its plugins to target/kotlinc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
K=$T/kotlinc
# Room's processor and what it brings, and a test library, carry Kotlin metadata that this
# compiler can't read: they stay off its class path.
AP_JARS='room/compiler|auto-common|guava|failureaccess|javapoet|antlr4|sqlite-jdbc|kotlin-metadata|kotlin-compiler-lite|commons-codec|room/migration'
cp_without() { tr ':' '\n' < "$1" | grep -Ev "$2" | paste -sd:; }
JARS=$(cp_without "$T/classpath.txt" "$AP_JARS")
KOTLINC_CP="$K/kotlin-compiler-embeddable-1.7.22.jar:$K/kotlin-stdlib-1.7.22.jar:$K/kotlin-script-runtime-1.7.22.jar:$K/kotlin-reflect-1.7.22.jar:$K/kotlin-daemon-embeddable-1.7.22.jar:$K/trove4j-1.0.20200330.jar:$K/annotations-13.0.jar:$K/jna-5.6.0.jar"
OPENS=""
for p in code comp file jvm main parser processing tree util; do
    OPENS="$OPENS --add-opens=jdk.compiler/com.sun.tools.javac.$p=ALL-UNNAMED"
done

kotlinc() {
    java -Xmx2g $OPENS -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
        -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check -nowarn \
        -Xnullability-annotations=@android.annotation:ignore "$@"
}

if [ "$1" = main ]; then
    # Nothing to do when no source, resource or stand-in changed since the last build.
    if [ -f "$T/classes/.built" ] && [ -z "$(find src/main stubs/java stubs/res build pom.xml -newer "$T/classes/.built" -print -quit)" ]; then
        exit 0
    fi
    # Each AAR: its classes (and the jars in its libs/) into one folder, its res/ to aapt.
    mkdir -p "$T/aar-classes"
    RES_ARGS=(-S src/main/res)
    [ -d stubs/res ] && RES_ARGS+=(-S stubs/res)
    PACKAGES=()
    for aar in "$T"/aars/*.aar; do
        d=${aar%.aar}
        if [ ! -d "$d" ]; then
            unzip -q -o "$aar" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar-classes"
            done
        fi
        [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
    rm -rf "$T/generated" "$T/classes" "$T/stub-classes"
    mkdir -p "$T/stub-classes" "$T/generated/r" "$T/generated/kapt/sources" "$T/generated/kapt/stubs" "$T/generated/kapt/classes" "$T/classes"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
        --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
        -I /usr/share/android-framework-res/framework-res.apk \
        -J "$T/generated/r" -F "$T/resources.ap_" -A src/main/assets

    CP="$T/stub-classes:$T/aar-classes:$JARS"
    # BuildConfig as Android's build writes it; this build is a debug build.
    printf 'package com.brisalin.paki.pakitaxidriver;\npublic final class BuildConfig {\n    public static final boolean DEBUG = Boolean.parseBoolean("true");\n}\n' \
        > "$T/generated/r/com/brisalin/paki/pakitaxidriver/BuildConfig.java"
    # The stand-ins for outside libraries, compiled first and kept apart as the libraries are.
    find stubs/java -name '*.java' > "$T/stubs-sources.txt"
    javac -nowarn -source 8 -target 8 -encoding UTF-8 -cp "$CP" -d "$T/stub-classes" @"$T/stubs-sources.txt" 2>&1 | grep -v '^warning: \[options\]' || true
    [ -n "$(find "$T/stub-classes" -name '*.class' | head -1)" ]

    # Room's processor writes PakiDatabase_Impl and PakiPostDAO_Impl from the database files.
    kotlinc -cp "$CP" \
        -Xplugin="$K/kotlin-annotation-processing-gradle-1.7.22.jar" \
        -P plugin:org.jetbrains.kotlin.kapt3:aptMode=stubsAndApt \
        -P plugin:org.jetbrains.kotlin.kapt3:sources="$T/generated/kapt/sources" \
        -P plugin:org.jetbrains.kotlin.kapt3:stubs="$T/generated/kapt/stubs" \
        -P plugin:org.jetbrains.kotlin.kapt3:classes="$T/generated/kapt/classes" \
        $(tr ':' '\n' < "$T/classpath.txt" | sed 's/^/-P plugin:org.jetbrains.kotlin.kapt3:apclasspath=/') \
        -P plugin:org.jetbrains.kotlin.kapt3:correctErrorTypes=true \
        -P plugin:org.jetbrains.kotlin.kapt3:stripMetadata=true \
        src/main/java/com/brisalin/paki/pakitaxi/database

    # The app's Kotlin, with the synthetic views read from src/main/res, then its Java.
    JAVA_ROOTS=(src/main/java "$T/generated/r" "$T/generated/kapt/sources")
    kotlinc -cp "$CP" -d "$T/classes" \
        -Xplugin="$K/kotlin-android-extensions-1.7.22.jar" \
        -P plugin:org.jetbrains.kotlin.android:package=com.brisalin.paki.pakitaxidriver \
        -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
        "${JAVA_ROOTS[@]}"
    find "${JAVA_ROOTS[@]}" -name '*.java' > "$T/java-sources.txt"
    javac -nowarn -source 8 -target 8 -encoding UTF-8 -cp "$T/classes:$CP" -d "$T/classes" @"$T/java-sources.txt" 2>&1 | grep -v '^warning: \[options\]' || true
    [ -f "$T/classes/com/brisalin/paki/pakitaxidriver/R.class" ]
    touch "$T/classes/.built"
else
    mkdir -p "$T/test-classes/com/android/tools"
    kotlinc -cp "$T/classes:$T/stub-classes:$T/aar-classes:$(cp_without "$T/test-classpath.txt" "$AP_JARS|testparameterinjector")" \
        -d "$T/test-classes" src/test/kotlin
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.brisalin.paki.pakitaxidriver
EOF
fi
