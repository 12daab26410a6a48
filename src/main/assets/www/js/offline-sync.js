/* Placeholder for the web app's offline copy of /js/offline-sync.js: the live script replaces it whenever the network answers. */
