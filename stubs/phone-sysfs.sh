#!/usr/bin/env bash
# Stand-in for the phone's kernel files under /sys (a device, not rebuilt). Runs the given command
# in a private mount namespace where a copy of stubs/sysfs/class is laid over /sys/class and a
# cpufreq/scaling_cur_freq over each /sys/devices/system/cpu/cpuN, all on tmpfs, so that runs and
# tests can change a reading by writing the file. Needs root; nothing shows outside the namespace.
#   usage: bash stubs/phone-sysfs.sh COMMAND [ARG...]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
exec unshare -m --propagation private bash -c '
    set -e
    here=$1
    shift
    mount -t tmpfs phone-class /sys/class
    cp -r "$here/sysfs/class/." /sys/class/
    for cpu in /sys/devices/system/cpu/cpu[0-9]*; do
        mount -t tmpfs phone-cpu "$cpu"
        mkdir "$cpu/cpufreq"
        cp "$here/sysfs/cpufreq/scaling_cur_freq" "$cpu/cpufreq/"
    done
    exec "$@"' phone-sysfs "$here" "$@"
