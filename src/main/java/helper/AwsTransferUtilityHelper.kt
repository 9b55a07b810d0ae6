package helper

import android.content.Context
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import model.Aws

/**
 * Builds the S3 TransferUtility that books are downloaded with, and remembers which transfer
 * downloads which book so that a download can be cancelled by book id.
 */
object AwsTransferUtilityHelper {
    /** Setting that points S3 at another endpoint (path-style); unset, the SDK's own is used. */
    private const val S3_ENDPOINT_PROPERTY = "edubook.s3.endpoint"

    private var transferUtility: TransferUtility? = null
    /**
     * Keyed by book id, null included. A later transfer for the same book replaces the earlier id.
     */
    private val transferIds = HashMap<String?, Int>()

    @JvmStatic
    fun getInstance(aws: Aws, context: Context): TransferUtility {
        // Every call builds a new client and utility and replaces the stored one, so cancels reach
        // only the latest utility.
        val s3Client = AmazonS3Client(BasicAWSCredentials(aws.accessKey, aws.secretKey), Region.getRegion(Regions.US_EAST_1))
        System.getProperty(S3_ENDPOINT_PROPERTY)?.let {
            s3Client.setEndpoint(it)
            // Path-style access puts the bucket in the URL path instead of the host name.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        // Both the handler and the utility get the application context, so neither holds on to an
        // activity.
        TransferNetworkLossHandler.getInstance(context.applicationContext)
        transferUtility = TransferUtility.builder().s3Client(s3Client).context(context.applicationContext).build()
        return transferUtility!!
    }

    @JvmStatic
    fun addToHashMap(bookId: String?, transferId: Int) {
        transferIds[bookId] = transferId
    }

    @JvmStatic
    fun removeFromHashMap(bookId: String?) {
        transferIds.remove(bookId)
    }

    @JvmStatic
    fun cancelTransferUtility(bookId: String?) {
        // An unknown book id, or no utility built yet, cancels nothing.
        transferIds[bookId]?.let { transferUtility?.cancel(it) }
    }

    @JvmStatic
    fun cancelAllTransferUtility() {
        // Cancels downloads only. The book-to-transfer map is left as it is.
        transferUtility?.cancelAllWithType(TransferType.DOWNLOAD)
    }
}
