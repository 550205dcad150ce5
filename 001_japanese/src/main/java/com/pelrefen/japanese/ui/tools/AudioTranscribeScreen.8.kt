package com.pelrefen.japanese.ui.tools
