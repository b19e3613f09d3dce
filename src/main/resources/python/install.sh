#!/bin/sh
# The bundled scripts use Python's standard library alone: there is nothing to install.
exit 0
