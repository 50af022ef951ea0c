package com.renvonix.serverdx

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Row taps are only reported through onItemRemoved. A row leaves the list only when removeItem is
 * called.
 */
class IpPortAdapter(private val ipPortList: MutableList<IpPort>, private val onItemRemoved: (Int) -> Unit) :
    RecyclerView.Adapter<IpPortAdapter.IpPortViewHolder>() {

    inner class IpPortViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ipTextView: TextView = view.findViewById(R.id.ipTextView)
        private val printerPortTextView: TextView = view.findViewById(R.id.printerPortTextView)
        private val serverPortTextView: TextView = view.findViewById(R.id.serverPortTextView)

        fun bind(ipPort: IpPort, position: Int) {
            ipTextView.text = ipPort.ipAddress
            printerPortTextView.text = ipPort.printerPort.toString()
            serverPortTextView.text = ipPort.serverPort.toString()
            // notifyItemRemoved does not rebind the rows below, so the listener asks for the
            // holder's current position when tapped rather than keeping the bound one. A row
            // already removed has none, so a second tap on it is ignored.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemRemoved(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IpPortViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ip_port, parent, false)
        return IpPortViewHolder(view)
    }

    override fun onBindViewHolder(holder: IpPortViewHolder, position: Int) {
        holder.bind(ipPortList[position], position)
    }

    override fun getItemCount(): Int {
        return ipPortList.size
    }
    fun removeItem(position: Int) {
        // This removes from the list passed in, which the caller shares.
        ipPortList.removeAt(position)
        notifyItemRemoved(position)
    }
}
