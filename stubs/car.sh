#!/usr/bin/env bash
# Sets up the stand-in car (stubs/Car.java) in its own network namespace `car`, as root: a veth pair
# with the phone side 198.18.0.1 and the car 198.18.0.2, and a guard route so that nothing reaches
# the car address that the app names. Running it again replaces both. The car's lines go to
# target/car.log. Arguments are handed to Car.java (--short for the other frame form).
set -e
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/car.pid ] && kill "$(cat target/car.pid)" 2>/dev/null || true
ip netns del car 2>/dev/null || true
ip link del veth-phone 2>/dev/null || true
ip netns add car
ip link add veth-phone type veth peer name veth-car
ip link set veth-car netns car
ip addr add 198.18.0.1/24 dev veth-phone
ip link set veth-phone up
ip -n car addr add 198.18.0.2/24 dev veth-car
ip -n car link set veth-car up
ip -n car link set lo up
ip route replace unreachable 192.168.4.1/32
setsid ip netns exec car java -Djava.awt.headless=true stubs/Car.java "$@" > target/car.log 2>&1 < /dev/null &
echo $! > target/car.pid
for _ in $(seq 100); do
    grep -q "listening" target/car.log && exit 0
    sleep 0.2
done
echo "the stand-in car did not start:" >&2; cat target/car.log >&2; exit 1
