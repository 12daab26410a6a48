/* Placeholder for the web app's offline copy of /js/app-updater.js: the live script replaces it whenever the network answers. */
