package com.ixneren.reader.index.entity;

public class LiveTab {
}
