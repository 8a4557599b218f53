package db;

// rows are listed by _order_, and each can be moved up
public class Reorderable
  {
    }
