package app.contacts.network

// Marker interface shared by the repository and callback contracts.
interface BaseRepository
