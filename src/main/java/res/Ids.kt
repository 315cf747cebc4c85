/*
 * The resource id classes the widget and service import, standing for the R classes that aapt
 * generates from src/main/res.
 */
package res

typealias ViewIds = com.zentevia.fyndfit.R.id
typealias LayoutIds = com.zentevia.fyndfit.R.layout
typealias StringIds = com.zentevia.fyndfit.R.string
typealias DrawableIds = com.zentevia.fyndfit.R.drawable
