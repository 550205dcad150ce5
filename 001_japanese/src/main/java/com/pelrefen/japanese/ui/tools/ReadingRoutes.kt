package com.pelrefen.japanese.ui.tools

// 阅读主页路由。
const val READING_ROUTE = "reading"

// CSV 导入页路由。
const val CSV_IMPORT_ROUTE = "csv_import"
