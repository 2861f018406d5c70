#!/bin/sh
# Stand-in for the SMS gateway's SendSMS tool (-h host -u user -p password -r recipient -m text).
# It sends nothing: it appends each message with its recipient to sms.txt in the working directory.
while [ $# -gt 1 ]; do
    case "$1" in
        -r) to="$2" ;;
        -m) text="$2" ;;
    esac
    shift 2
done
printf 'To: %s\n%s\n\n' "$to" "$text" >> sms.txt
