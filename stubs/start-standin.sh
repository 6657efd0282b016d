cd "$(dirname "$0")/.." && exec java stubs/SearchSiteStandIn.java "$@"
