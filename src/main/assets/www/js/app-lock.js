/* Placeholder for the web app's offline copy of /js/app-lock.js: the live script replaces it whenever the network answers. */
