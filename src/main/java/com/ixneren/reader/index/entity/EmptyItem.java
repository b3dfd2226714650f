package com.ixneren.reader.index.entity;

/**
 * 列表无数据时占位的空行。
 */
public class EmptyItem {
}
