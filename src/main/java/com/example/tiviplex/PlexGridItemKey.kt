/*
 * Grid item key: the movie id, or its list index when the id is blank.
 */
package com.example.tiviplex

val plexGridItemKey: (Int, CloudMovie) -> Any = { index, movie -> movie.id.ifBlank { index } }
