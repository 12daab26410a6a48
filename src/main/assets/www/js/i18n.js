/* Placeholder for the web app's offline copy of /js/i18n.js: the live script replaces it whenever the network answers. */
